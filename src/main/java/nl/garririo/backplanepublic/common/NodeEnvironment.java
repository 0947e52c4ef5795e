/*
 * Supplies the ZooKeeper addresses a node uses.
 */
package nl.garririo.backplanepublic.common;

public interface NodeEnvironment {
  
  String [] getZooKeeperIps();

}
