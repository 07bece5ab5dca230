package com.dortaro.tritech.model;

// Only named as a Retrofit return type in ApiInterfacee; nothing reads its content.
public class Link {
}
