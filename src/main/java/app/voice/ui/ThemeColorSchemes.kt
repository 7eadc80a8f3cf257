/*
 * Holds two E.U_2 values, one for light and one for dark.
 */
package app.voice.ui

data class ThemeColorSchemes(val light: E.U_2, val dark: E.U_2)
