/*
 * Empty package-private final class with no members.
 */
package apiexception;

final class Helpers {}
