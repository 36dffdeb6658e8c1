/*
 * The three outcomes that AbstractOPRequestActivity.setResponse switches on to finish, show the
 * 3-D Secure page or fail.
 */
package com.op.android.net;

/**
 * What the payment server made of a request: paid or stored (OK), 3-D Secure page to show
 * first (WEB_3D), or not done (FAILD, see the error status).
 */
public enum OPActionStatus {
	OK,
	WEB_3D,
	FAILD
}
