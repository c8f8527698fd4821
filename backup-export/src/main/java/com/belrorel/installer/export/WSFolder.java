package com.belrorel.installer.export;

/**
 * A folder of the BelroRel repository, as the Folder web service describes it
 */
public class WSFolder {

	private long id;

	private long parentId;

	private String name;

	private int type;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public void setParentId(long parentId) {
		this.parentId = parentId;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setType(int type) {
		this.type = type;
	}
}
