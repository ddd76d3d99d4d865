/*
 * One protocol's name and result count, written to and read from poll.xml by FileUtil and returned
 * in poll answers.
 */
package com.calbedor.webra.beans;

import java.io.Serializable;

/**
 * 一个分类（协议）的结果统计
 */
public class ClassFeatures implements Serializable {
	private static final long serialVersionUID = 1L;

	private String name;//分类名称
	private int count;//结果数

	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public int getCount() {
		return count;
	}
	public void setCount(int count) {
		this.count = count;
	}
}
