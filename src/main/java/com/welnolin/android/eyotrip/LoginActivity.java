package com.welnolin.android.eyotrip;

/**
 * The login that widget/OnFollowClickListener opens when nobody is logged in: the same screen as
 * every other "please log in" path, S040.
 */
public class LoginActivity extends S040 {
}
