/*
 * The radical table is organised by stroke count, with one row per count, so a row index maps
 * directly to the stroke-count label at the same index. Both getters build a new array on every
 * call, so a caller may change what it receives without affecting later calls.
 */
package com.brivorio.hanyou;

import android.content.Context;
import android.util.AttributeSet;

import com.brivorio.radicals.RadicalSearchView;

/**
 * Supplies this app's stroke counts and radical table to RadicalSearchView. The constructors
 * only forward to the superclass.
 */
public class RadicalSearchViewCn extends RadicalSearchView
{
	/**
	 * These four constructors are the standard Android View set; inflation from XML uses the
	 * two-argument one.
	 */
	public RadicalSearchViewCn(Context context)
	{
		super(context);
	}

	public RadicalSearchViewCn(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public RadicalSearchViewCn(Context context, AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
	}

	/**
	 * The four-argument View constructor exists only from API level 21.
	 */
	public RadicalSearchViewCn(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
	{
		super(context, attrs, defStyleAttr, defStyleRes);
	}

	/**
	 * Fifteen stroke counts, 1 through 15, matching the fifteen rows returned by getRadicalCharacters.
	 * Keep both counts equal when a row is added or removed.
	 */
	@Override
	protected final int[] getStrokeCounts()
	{
		// Index k here labels row k of the radical table, so entry 0, the value 1, labels the
		// first row and entry 14, the value 15, labels the last.
		return new int[] { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15 };
	}

	@Override
	protected final String[][] getRadicalCharacters()
	{
		// Rows are ragged, from two entries in the thirteenth and fourteenth rows up to fifty-five
		// in the fourth. Each entry is a one-character string written as a single Unicode escape,
		// so it is exactly one UTF-16 code unit. Adding a row here needs a matching stroke count
		// appended to getStrokeCounts.
		return new String[][]
		{
			new String[] { "\u4e28", "\u4e85", "\u4e3f", "\u4e5b", "\u4e00", "\u4e59", "\u4e5a", "\u4e36" },
			new String[] { "\u516b", "\u52f9", "\u5315", "\u51ab", "\u535c", "\u5382", "\u5200", "\u2e88", "\u5202", "\u513f", "\u4e8c", "\u531a", "\u961d", "\u4e37", "\u51e0", "\u5369", "\u5182", "\u529b", "\u5196", "\u51f5", "\u4eba", "\u4ebb", "\u5165", "\u5341", "\u53b6", "\u4ea0", "\u5338", "\u8ba0", "\u5ef4", "\u53c8" },
			new String[] { "\u8279", "\u5c6e", "\u5f73", "\u5ddb", "\u5ddd", "\u8fb6", "\u5bf8", "\u5927", "\u98de", "\u5e72", "\u5de5", "\u5f13", "\u5efe", "\u5e7f", "\u5df1", "\u5f50", "\u5f51", "\u5dfe", "\u53e3", "\u9a6c", "\u95e8", "\u5b80", "\u5973", "\u72ad", "\u5c71", "\u5f61", "\u5c38", "\u9963", "\u58eb", "\u624c", "\u6c35", "\u7e9f", "\u5df3", "\u571f", "\u56d7", "\u5140", "\u5915", "\u5c0f", "\u2e8c", "\u5fc4", "\u5e7a", "\u4e61", "\u5f0b", "\u5c22", "\u5902", "\u5b50" },
			new String[] { "\u706b", "\u706c", "\u722a", "\u722b", "\u5fc3", "\u624b", "\u6534", "\u6535", "\u8d1d", "\u6bd4", "\u957f", "\u8f66", "\u6b79", "\u6597", "\u5384", "\u65b9", "\u98ce", "\u7236", "\u6208", "\u535d", "\u6237", "\u65e1", "\u89c1", "\u65a4", "\u8002", "\u6bdb", "\u6728", "\u6728", "\u6729", "\u8080", "\u725b", "\u725c", "\u723f", "\u7247", "\u6c14", "\u6b20", "\u72ac", "\u65e5", "\u6c0f", "\u793b", "\u6bb3", "\u6c34", "\u74e6", "\u5c23", "\u738b", "\u4e30", "\u97e6", "\u6587", "\u6bcb", "\u7259", "\u723b", "\u66f0", "\u6708", "\u652f", "\u6b62" },
			new String[] { "\u767d", "\u7676", "\u6b7a", "\u7518", "\u74dc", "\u79be", "\u9485", "\u7acb", "\u9f99", "\u77db", "\u76bf", "\u6bcd", "\u76ee", "\u7592", "\u9e1f", "\u76ae", "\u751f", "\u77f3", "\u77e2", "\u793a", "\u7f52", "\u7530", "\u7531", "\u7384", "\u7a74", "\u758b", "\u2eaa", "\u4e1a", "\u8864", "\u7528", "\u7389" },
			new String[] { "\u8012", "\u8278", "\u81e3", "\u866b", "\u800c", "\u8033", "\u7f36", "\u826e", "\u864d", "\u81fc", "\u7c73", "\u5149", "\u9f50", "\u8089", "\u8272", "\u820c", "\u897f", "\u8980", "\u9875", "\u5148", "\u884c", "\u8840", "\u7f8a", "\u807f", "\u81f3", "\u821f", "\u8863", "\u7af9", "\u81ea", "\u7fbd", "\u7cf8", "\u7cf9", "\u5bfa" },
			new String[] { "\u8c9d", "\u91c7", "\u9578", "\u8eca", "\u8fb0", "\u8d64", "\u8fb5", "\u8c46", "\u8c37", "\u898b", "\u89d2", "\u514b", "\u91cc", "\u5364", "\u9ea6", "\u8eab", "\u8c55", "\u8f9b", "\u8a00", "\u9091", "\u9149", "\u8c78", "\u8d70", "\u8db3", "\u826f" },
			new String[] { "\u9752", "\u9751", "\u96e8", "\u9f7f", "\u9577", "\u975e", "\u961c", "\u91d1", "\u91d2", "\u96b6", "\u9580", "\u9763", "\u98e0", "\u9c7c", "\u96b9" },
			new String[] { "\u98a8", "\u9769", "\u9aa8", "\u9b3c", "\u97ed", "\u9762", "\u9996", "\u97cb", "\u9999", "\u9801", "\u97f3", "\u98df" },
			new String[] { "\u9adf", "\u9b2f", "\u9b25", "\u9ad8", "\u9b32", "\u99ac" },
			new String[] { "\u9ec4", "\u9e75", "\u9e7f", "\u9ebb", "\u9ea5", "\u9ce5", "\u9b5a" },
			new String[] { "\u9f0e", "\u9ed1", "\u9efd", "\u9ecd", "\u9ef9" },
			new String[] { "\u9f13", "\u9f20" },
			new String[] { "\u9f3b", "\u9f4a" },
			new String[] { "\u9f52", "\u9f8d", "\u9fa0" }
		};
	}
}
