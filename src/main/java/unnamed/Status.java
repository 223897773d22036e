/*
 * A single public static error code that any class can read or write.
 */
package unnamed;

public final class Status {

   public static int errorCode;
}
