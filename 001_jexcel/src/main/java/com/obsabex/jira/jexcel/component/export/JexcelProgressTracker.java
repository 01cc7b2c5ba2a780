/*
 * Passes progress from an export worker to a reader: setProgress stores a value and wakes one
 * waiter, while getProgress blocks until a change, an interrupt or 100 percent.
 */
package com.obsabex.jira.jexcel.component.export;

public class JexcelProgressTracker
{
	private int progress = 0;
	private boolean statusChanged=false;


	public synchronized int getProgress()
	{
		while(!statusChanged && progress < 100 )
		{
			try
			{
				this.wait(50000);
			} catch (InterruptedException e)
			{
				statusChanged=true;
			}
		}
		statusChanged = false;
		return progress;
	}
	
	public synchronized void setProgress(int progress)
	{
 
		this.progress = progress;
		statusChanged=true;
		this.notify();

	}

}
