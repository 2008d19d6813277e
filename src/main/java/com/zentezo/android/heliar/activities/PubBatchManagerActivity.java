package com.zentezo.android.heliar.activities;

public class PubBatchManagerActivity extends android.app.Activity {
}
