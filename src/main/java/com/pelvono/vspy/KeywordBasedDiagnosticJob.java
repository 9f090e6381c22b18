/*
 * Wraps a native keyword-based diagnostic job and exposes its response counters and total time as
 * read-only values fetched from libvspy on every call. Its constructor takes a parent and a name,
 * so URIs built from it follow the parent's path. Registration finds no single-int constructor, so
 * opaque URIs for this type resolve to null.
 */
package com.pelvono.vspy;

public class KeywordBasedDiagnosticJob extends Linkable {
	public static final String MIME_TYPE_TAIL = KeywordBasedDiagnosticJob.class
			.getSimpleName();
	static {
		registerType(MIME_TYPE_TAIL, KeywordBasedDiagnosticJob.class);
	}

	/**
	 * The third argument becomes this node's name.
	 */
	public KeywordBasedDiagnosticJob(int ptr, ILinkable parent, String uri) {
		super(ptr, parent, uri);
	}

	public int get7FCountEx78() {
		return libvspy.clKeywordBasedDiagnosticJobGet7FCountEx78(m_This);
	}

	public int get7FReponsePendingCount() {
		return libvspy.clKeywordBasedDiagnosticJobGet7FReponsePendingCount(m_This);
	}

	public int getECUResponseCount() {
		return libvspy.clKeywordBasedDiagnosticJobGetECUResponseCount(m_This);
	}

	public int getLast7FSubFunctionEx78() {
		return libvspy.clKeywordBasedDiagnosticJobGetLast7FSubFunctionEx78(m_This);
	}

	@Override
	public String getMimeTypeTail() {
		return MIME_TYPE_TAIL;
	}

	/**
	 * The native time comes back as a double, not as an int like the counters.
	 */
	public double getTotalTimeAbs() {
		return libvspy.clKeywordBasedDiagnosticJobGetTotalTimeAbs(m_This);
	}
}
