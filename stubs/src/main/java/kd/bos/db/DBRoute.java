// Stand-in for the platform (kd.bos): the route (database) a statement runs on. Every route leads
// to the one embedded database of kd.bos.host.Database.
package kd.bos.db;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class DBRoute {

    private static final Map<String, DBRoute> ROUTES = new ConcurrentHashMap<>();

    private final String routeKey;

    private DBRoute(String routeKey) {
        this.routeKey = routeKey;
    }

    public static DBRoute of(String routeKey) {
        return ROUTES.computeIfAbsent(routeKey, DBRoute::new);
    }

    @Override
    public String toString() {
        return routeKey;
    }
}
