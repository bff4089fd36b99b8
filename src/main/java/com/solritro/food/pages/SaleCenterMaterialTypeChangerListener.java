/*
 * Callback contract through which a listener is told the integer id of a newly chosen material
 * type.
 */
package com.solritro.food.pages;

public interface SaleCenterMaterialTypeChangerListener{
	public void onMaterialTypeChange(int materialTypeId);
}
