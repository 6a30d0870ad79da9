/** Stand-in for the business platform (kd.bos.*) that the fixed-asset plug-ins run in: only the members that the project calls. */
package kd.bos;
