/*
 * An empty class; Report uses its own nested WebAppInterface instead.
 */
package com.ant.roots.mini;

public class WebAppInterface {
}
