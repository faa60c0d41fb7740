/*
 * Default wait and lease times, in milliseconds, for acquiring locks.
 */
package cn.rallara.locker.constants;

public interface LockerConstants {

    int TIMEOUT = 2000;
    int LEASE_TIME = 10000;

}
