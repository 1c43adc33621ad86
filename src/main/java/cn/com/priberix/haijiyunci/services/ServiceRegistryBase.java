/*
 * Declares an empty abstract class with no members and no behavior of its own.
 */
package cn.com.priberix.haijiyunci.services;

public abstract class ServiceRegistryBase {
}
