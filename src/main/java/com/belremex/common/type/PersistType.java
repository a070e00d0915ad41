package com.belremex.common.type;

/**
 * Kind of persistence of a stored text object.
 */
public enum PersistType {
}
