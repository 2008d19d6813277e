package com.zentezo.android.heliar.activities;

public class GuideActivity extends android.app.Activity {
}
