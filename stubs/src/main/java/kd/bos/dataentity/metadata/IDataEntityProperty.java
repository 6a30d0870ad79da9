// Stand-in for the platform (kd.bos): a property of a data entity type.
package kd.bos.dataentity.metadata;

public interface IDataEntityProperty {

    String getName();
}
