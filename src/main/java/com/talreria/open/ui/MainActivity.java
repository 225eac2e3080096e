package com.talreria.open.ui;

import androidx.appcompat.app.AppCompatActivity;

/** The main screen the launch flow ends in. */
public class MainActivity extends AppCompatActivity {
}
