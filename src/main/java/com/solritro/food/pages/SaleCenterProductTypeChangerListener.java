/*
 * Callback contract through which a listener is told the integer id of a newly chosen product
 * type.
 */
package com.solritro.food.pages;

public interface SaleCenterProductTypeChangerListener{
	public void onProductTypeChange(int productTypeId);
}
