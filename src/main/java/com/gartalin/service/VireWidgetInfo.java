package com.gartalin.service;

/************************************************************************
* This is the storage class for widget items.						    *
*																		*
************************************************************************/

public class VireWidgetInfo
	{
	public int id;
	public int cellLayoutWidth;
	public int cellLayoutHeight;
	public int cellWidth;
	public int cellHeight;
	/**
	 * The host view is private and stays null until setView is called; getView and setView are its
	 * only access.
	 */
	private VireAppWidgetHostView view;

	/* Set the AppWidgetHostView associated with this item */
	public void setView(final VireAppWidgetHostView view)
		{
		this.view = view;
		}

	/* Get the AppWidgetHostView associated with this item */
	public VireAppWidgetHostView getView()
		{
		return view;
		}
	}
