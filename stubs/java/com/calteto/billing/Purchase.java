/*
 * Stand-in for Google Play billing's purchase record; the stand-in never completes a purchase,
 * so it hands none on.
 */
package com.calteto.billing;

public class Purchase {
}
