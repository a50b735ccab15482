/*
 * Null here is an ordinary constant, not a null reference.
 */
package com.lorrazo.cclebook.reader.data;

public enum SearchOrderType {
    KeyWord, Price, Sale, Null
}
