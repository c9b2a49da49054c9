/*
 * Deprecated alias service whose three operations each throw UnsupportedOperationException instead
 * of doing any work.
 */
package com.weibo.graph.service;

@Deprecated
public class AliasServiceImpl implements AliasService {
	
	@Override
	public void addAlias() {
		throw new UnsupportedOperationException("addAlias has been @Deprecated");
	}
	
	@Override
	public void removeAlias() {
		throw new UnsupportedOperationException("removeAlias has been @Deprecated");
	}
	
	@Override
	public void replaceAlias() {
		throw new UnsupportedOperationException("replaceAlias has been @Deprecated");
	}
}
