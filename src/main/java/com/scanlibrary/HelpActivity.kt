/*
 * Shows the help screen: it inflates the help layout, installs its toolbar as the action bar with
 * an up arrow, and finishes the activity when that arrow is pressed.
 */
package com.scanlibrary

import android.os.Bundle
import android.view.MenuItem

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar

import document.pdf.maker.R

class HelpActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_help)

        // This runs after setContentView because init looks up the toolbar in the inflated layout.
        init()
    }
    public override
    fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Up-arrow taps arrive with the home id; other items go to the default handling.
        if (item.getItemId() == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }
    fun init() {
        setSupportActionBar(findViewById(R.id.toolbar) as Toolbar)

        val actionBar = supportActionBar
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true)
        }
    }
}
