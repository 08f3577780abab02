/*
 * Stand-in for the host platform's distributed-transaction service parameter: a named map.
 */
package kd.bos.kdtx.common;

import java.util.HashMap;

public class CommonParam extends HashMap<String, Object> {
}
