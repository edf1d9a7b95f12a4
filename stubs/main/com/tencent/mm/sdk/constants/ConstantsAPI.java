// Stand-in for the WeChat SDK, which no registry serves: only the members this app calls.
package com.tencent.mm.sdk.constants;

public final class ConstantsAPI {
	public static final int COMMAND_SENDAUTH = 1;
}
