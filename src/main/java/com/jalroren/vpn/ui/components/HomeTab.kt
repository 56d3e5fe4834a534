/*
 * Names the four home screen tabs that the bottom bar switches between.
 */
package com.jalroren.vpn.ui.components

enum class HomeTab { Vpn, Exclusions, Account, More }
