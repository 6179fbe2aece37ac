/*
 * Declares an empty package-private class with no members or behavior.
 */
package com.newland.me.crypto.block;

class BlockPositionSwitchMap {
}
