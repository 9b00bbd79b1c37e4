package com.example.examplemod;

public class ExampleMod {
    public static final String MOD_ID = "examplemod";
}
