/*
 * Lets an object report a count of its items.
 */
package com.mivorio.dev540689.app539132;

public interface Countable {
    int getCount();
}
