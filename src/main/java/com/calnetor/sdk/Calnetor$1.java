package com.calnetor.sdk;

class Calnetor$1 implements Runnable {

	private Calnetor owner;

	Calnetor$1(Calnetor owner) {
		this.owner = owner;
	}

	@Override
	public void run() {
		owner.sendToServer();
		owner.scheduleSend();
	}
}
