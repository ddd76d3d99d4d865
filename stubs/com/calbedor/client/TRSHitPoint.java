/*
 * 替身（stand-in）：全文检索服务器客户端库的命中点的小型替身：字段中一处命中的位置与长度。
 */
package com.calbedor.client;

public class TRSHitPoint {
	public final int Position;
	public final int Length;

	TRSHitPoint(int position, int length) {
		Position = position;
		Length = length;
	}
}
