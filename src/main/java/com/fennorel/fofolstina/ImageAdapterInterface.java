/*
 * Callback that ImageAdapter calls after rebuilding its favourites list.
 */
package com.fennorel.fofolstina;

public interface ImageAdapterInterface
{

	public void notifyDataChanged();

}
