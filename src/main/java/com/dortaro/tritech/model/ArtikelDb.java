/*
 * Empty serializable class with no fields or methods, so instances carry no data.
 */
package com.dortaro.tritech.model;

import java.io.Serializable;

public class ArtikelDb implements Serializable {
}
