package com.example.examplemod;

public class ExampleModFabric {
    public static final String NAME = ExampleMod.MOD_ID + " on Fabric";
}
