/*
 * Empty class; instances carry no data, so only their type can be told apart.
 */
package com.normemex.robotdog.model;

public class CheckBleConnected {
}
