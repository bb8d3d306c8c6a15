/*
 * An empty class in the search package with no fields or methods.
 */
package com.welnemex.search;

public class EmptyPlaceholder {

}
