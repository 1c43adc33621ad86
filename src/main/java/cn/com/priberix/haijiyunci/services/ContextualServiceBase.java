/*
 * Declares an abstract class with no fields, methods or behavior of its own.
 */
package cn.com.priberix.haijiyunci.services;

public abstract class ContextualServiceBase {
}
