/*
 * Declares an empty public class with no fields or methods.
 */
package com.solritro.food.pages;

public class ReportRequestTools {
}
