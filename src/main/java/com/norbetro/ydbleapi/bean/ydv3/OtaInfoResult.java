/*
 * Wraps an integer need_ota value together with an OTAInfo file description, which may be null.
 */
package com.norbetro.ydbleapi.bean.ydv3;

import java.io.Serializable;

public class OtaInfoResult implements Serializable{
	private int need_ota;

	private OTAInfo file_info;

	public OTAInfo getFile_info() {
		return file_info;
	}

	public int getNeed_ota() {
		return need_ota;
	}

	public void setFile_info(OTAInfo file_info) {
		this.file_info = file_info;
	}

	public void setNeed_ota(int need_ota) {
		this.need_ota = need_ota;
	}

	@Override
	public String toString() {
		// OTAInfo defines no toString, so file_info prints as its class name and hash code, or as
		// null when unset.
		return "OtaInfoResult{" +
				"need_ota=" + need_ota +
				", file_info=" + file_info +
				'}';
	}
}
