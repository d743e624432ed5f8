package com.fenvora.finnsys.activity;

/** A screen whose feature the app doesn't have: a plain screen as ARNActivity is, its title from the manifest. */
public class AddToCartActivity extends ARNActivity {
}
