package com.dortaro.tritech;

/**
 * Only named as a list element type in ViewProfile; nothing is called on it.
 */
public class User {
}
