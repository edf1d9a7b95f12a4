// Stand-in for the WeChat SDK, which no registry serves: only the members this app calls.
package com.tencent.mm.sdk.modelbase;

public abstract class BaseResp {
	public int errCode;
	public String errStr;

	public abstract int getType();
}
