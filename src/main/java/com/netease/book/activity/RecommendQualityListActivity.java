/*
 * Recommendation list tab that runs RecommendListActivity's behaviour unchanged as its own
 * activity class.
 */
package com.netease.book.activity;

import android.os.Bundle;

public class RecommendQualityListActivity extends RecommendListActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
