/*
 * Empty class used as the element type of remote-info results.
 */
package jalvelix;

public class RemoteInfo {
}
