/*
 * Plain stand-in for the Baidu map SDK (com.baidu.mapapi), not the real SDK.
 * Result of MKSearch.drivingSearch: one plan.
 */
package com.baidu.mapapi;

public class MKDrivingRouteResult {
	private final MKPlanNode mStart;
	private final MKPlanNode mEnd;
	private final MKRoutePlan mPlan;

	MKDrivingRouteResult(MKPlanNode start, MKPlanNode end, MKRoutePlan plan) {
		mStart = start;
		mEnd = end;
		mPlan = plan;
	}

	public MKPlanNode getStart() {
		return mStart;
	}

	public MKPlanNode getEnd() {
		return mEnd;
	}

	public int getNumPlan() {
		return 1;
	}

	public MKRoutePlan getPlan(int index) {
		if (index != 0) {
			throw new IndexOutOfBoundsException("plan " + index);
		}
		return mPlan;
	}
}
