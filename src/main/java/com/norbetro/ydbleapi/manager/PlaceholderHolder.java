/*
 * Declares an empty package-private class with no members.
 */
package com.norbetro.ydbleapi.manager;

class PlaceholderHolder {
}
