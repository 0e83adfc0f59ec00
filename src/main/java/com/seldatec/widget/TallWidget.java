/*
 * Declares an empty subclass of Widget, so every member comes from Widget.
 */
package com.seldatec.widget;

@SuppressWarnings({"SpellCheckingInspection"})
public class TallWidget extends Widget {
}
