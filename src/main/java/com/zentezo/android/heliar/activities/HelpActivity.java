package com.zentezo.android.heliar.activities;

public class HelpActivity extends android.app.Activity {
}
