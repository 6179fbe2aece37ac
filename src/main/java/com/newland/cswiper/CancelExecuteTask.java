/*
 * Runnable that asks the device to cancel its current execution and then resets it, swallowing any
 * exception from either call.
 */
package com.newland.cswiper;

class CancelExecuteTask implements Runnable{
	final CSwiperImpl owner;
	CancelExecuteTask(CSwiperImpl owner){
		this.owner = owner;
	}
	@Override
	public void run() {
		try {
			if(owner.device!=null){
				owner.device.cancelCurrentExecute();
			}
			owner.device.reset();
		} catch (Exception ignore) {
		}
	}	
}
