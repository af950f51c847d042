/*
 * Finds views by id and sets text, visibility, click listeners, selection and tags on them,
 * turning a null parent or a missing view into ViewNotFoundException. The setters catch that
 * exception, so a missing view is skipped without notice; findViewOrThrow and getFirstChild let it
 * reach the caller.
 */
package unnamed;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import lombok.SneakyThrows;

public final class ViewUtils {

	/**
	 * SneakyThrows lets this overload throw the checked ViewNotFoundException without declaring
	 * it, so a caller can catch it by type only if the try block also calls something that
	 * declares it.
	 */
	@SneakyThrows
	public static <T extends View> T findViewOrThrow(Activity activity,
	                                                 int id) {
		if (activity == null) throw new ViewNotFoundException();
		View view = activity.findViewById(id);
		if (view == null) throw new ViewNotFoundException();
		// The cast is unchecked; a wrong T fails with ClassCastException where the caller assigns
		// the result.
		return (T) view;
	}

	public static <T extends View> T findViewOrThrow(View parent, int id)
			throws ViewNotFoundException {
		if (parent == null) throw new ViewNotFoundException();
		View v = parent.findViewById(id);
		if (v == null) throw new ViewNotFoundException();
		return (T) v;
	}

	public static void setVisibility(View parent, int id, int visibility) {
		if (parent == null) return;
		try {
			findViewOrThrow(parent, id).setVisibility(visibility);
		} catch (ViewNotFoundException e) {}
	}

	public static void setTextFormatted(View parent, int id, int formatId, String... args) {
		try {
			// A null parent ends in the caught ViewNotFoundException before getContext is reached;
			// args fill the placeholders of the formatId string.
			TextView tv = findViewOrThrow(parent, id);
			tv.setText(parent.getContext().getString(formatId, (Object[]) args));
		} catch (ViewNotFoundException e) {}
	}

	public static void setOnClick(View parent, int id, View.OnClickListener listener) {
		if (parent == null) return;
		try {
			findViewOrThrow(parent, id).setOnClickListener(listener);
		} catch (ViewNotFoundException e) {}
	}

	public static void setText(View parent, int id, String text) {
		try {
			((TextView) findViewOrThrow(parent, id)).setText(text);
		} catch (ViewNotFoundException e) {}
	}

	public static void setSelected(View parent, int id, boolean selected) {
		try {
			findViewOrThrow(parent, id)
					.setSelected(selected);
		} catch (ViewNotFoundException e) {}
	}

	public static View getFirstChild(View parent, int id) throws ViewNotFoundException {
		// The id must name a ViewGroup, or the cast throws ClassCastException; an empty group
		// gives null from getChildAt and so the exception below.
		View view = ((ViewGroup) findViewOrThrow(parent, id))
				.getChildAt(0);
		if (view == null) throw new ViewNotFoundException();
		return view;
	}

	public static void setTextRes(View parent, int id, int textId) {
		try {
			TextView tv = findViewOrThrow(parent, id);
			tv.setText(textId);
		} catch (ViewNotFoundException e) {}
	}

	public static void setTag(View parent, int id, String value) {
		try {
			findViewOrThrow(parent, id).setTag(value);
		} catch (ViewNotFoundException e) {}
	}

	public static void setChildText(View parent, int id, String text) {
		try {
			// The first child must be a TextView, or this cast throws ClassCastException, which is
			// not caught.
			TextView root = (TextView) getFirstChild(parent, id);
			root.setText(text);
		} catch (ViewNotFoundException e) {}
	}
}
