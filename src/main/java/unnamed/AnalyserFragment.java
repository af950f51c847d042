/*
 * Lets the user type, paste or receive text, splits it into tokens in a background task and shows
 * them in a furigana view. The screen switches between an editor mode and a result mode. Each
 * AnalyseTask blocks the clear, analyse and paste buttons and turns the analyser's morphemes into
 * tokens with newline markers in the background. It then fills the view and switches mode on the
 * UI thread. Tapping a token calls showPopup, which looks up translations through the data
 * fragment and places a list above or below the token. AnalyserHelper objects are made fresh for
 * each use around the current root view, and they share one analysed flag with the fragment, which
 * is saved and restored with the state bundle.
 */
package unnamed;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import com.brivorio.Views.FuriganaViewLegacy;
import com.brivorio.activities.BrivorioActivity;
import com.brivorio.activities.Brivorio_main;
import com.brivorio.popups.TranslationListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

public final class AnalyserFragment extends ClosableFragment implements PopupListener {

	/**
	 * Wraps each morpheme in a Token in input order, so the result has the same size as nodes;
	 * AnalyseTask calls this before adding newline markers.
	 */
	public static ArrayList<Token> toTokens(final List<? extends MorphemeNode> nodes) {

		ArrayList<Token> tokens = new ArrayList<Token>(nodes.size());

		for (MorphemeNode morpheme : nodes)
			tokens.add(new Token(morpheme));

		return tokens;

	}

	/**
	 * Returns null for a null token and an empty list when the data fragment can't be obtained;
	 * showTranslations hides the popup in both cases.
	 */
	private List<ResultElement> lookupTranslations(final Token token) {

		if (token == null) return null;

		BaseFragment fragment;

		try {
			fragment = getDataFragment();
		}

		catch (DataFragmentProvider.DataFragmentException e) {
			return Collections.emptyList();
		}

		return fragment.getLookupSource().getSearchable().searchByCriteria(fragment, token);

	}

	/**
	 * Records that the "text" argument was already put into the editor, so a recreated view
	 * neither loads it again nor restarts its analysis.
	 */
	private boolean textSet = false;
	/**
	 * A one-element array so every AnalyserHelper, including those held by running tasks, reads
	 * and writes the same analysed state that the fragment saves.
	 */
	private boolean[] analysedFlags = { false };

	/**
	 * A helper holds nothing but the view and the shared flags, so a new one is made for each use;
	 * if getView() is null, every lookup through it fails and the callers mostly do nothing.
	 */
	private AnalyserHelper createHelper(final View view) {
		return new AnalyserHelper(view, analysedFlags);
	}

	/**
	 * Every view lookup goes through requireView, which throws ViewNotFoundException when the
	 * wrapped root is null.
	 */
	public static final class AnalyserHelper {

		private final View view;
		/**
		 * The same array object as the fragment's analysedFlags, so setAnalysed writes through to
		 * the saved state.
		 */
		private final boolean[] flags;

		public AnalyserHelper(final View view, final boolean[] flags) {
			this.view = view;
			this.flags = flags;
		}

		private View requireView() throws ViewNotFoundException {
			if (view == null) throw new ViewNotFoundException();
			return view;
		}

		private View findView(final int id) throws ViewNotFoundException {
			return ViewUtils.findViewOrThrow(requireView(), id);
		}

		/**
		 * Sets the child's width to three quarters of the root width, or of the parent's width
		 * when there is no root, and returns it; an 800 px root gives 600 px.
		 */
		private int fitWidth(final View child, final View parent) {
			ViewGroup.LayoutParams params = child.getLayoutParams();
			float containerWidth;
			try {
				containerWidth = requireView().getWidth();
			}
			catch (ViewNotFoundException e) {
				containerWidth = parent.getWidth();
			}
			int width = (int) (3f * containerWidth / 4f);
			params.width = width;
			child.setLayoutParams(params);
			return width;
		}

		final EditText getEditText() throws ViewNotFoundException {
			return (EditText) findView(AppResources.Ids.analyser_edit_text);
		}

		private void setArrowVisibility(final int visibility) {
			int id = AppResources.Ids.analyser_arrow_container;
			try {
				findView(id).setVisibility(visibility);
			}
			catch (ViewNotFoundException e) {
				// no arrows
			}
		}

		private float getFuriganaScrollY() {
			int scrollY;
			try {
				scrollY = ((ScrollView) findView(AppResources.Ids.analyser_furigana_scroll)).getScrollY();
			}
			catch (ViewNotFoundException e) {
				return 0f;
			}
			return scrollY;
		}

		/**
		 * Hides the list and the arrows when bounds is null or the list is null or empty;
		 * otherwise fills the list and places it beside the token. Horizontally it goes by which
		 * half of the view the token lies in. Vertically it goes below the token when the token's
		 * centre is in the upper two thirds of the visible scroll area, and above it otherwise.
		 * Subtracting scrollY turns content coordinates into visible ones.
		 */
		public final void showTranslations(final RectF bounds, final List<ResultElement> tlist) {

			TranslationListView translist;
			View furiganaScroll;
			int padding, width, height, translationWidth;
			float scrollY;

			try {

				translist = (TranslationListView) findView(AppResources.Ids.analyser_translationView);

				if (bounds == null || tlist == null || tlist.isEmpty()) {
					translist.setVisibility(View.GONE);
					setArrowVisibility(View.GONE);
					return;
				}

				else if (tlist.isEmpty()) {
					translist.setVisibility(View.GONE);
					setArrowVisibility(View.GONE);
					return;
				}

				else {
					setArrowVisibility(View.VISIBLE);
					translist.setVisibility(View.VISIBLE);
					translist.setTranslist(tlist, true);
				}

			}

			catch (ViewNotFoundException e) {
				return;
			}

			try {

				furiganaScroll = findView(AppResources.Ids.analyser_furigana_scroll);
				padding = furiganaScroll.getPaddingLeft();
				width = furiganaScroll.getWidth();
				height = furiganaScroll.getHeight();
				translationWidth = fitWidth(translist, furiganaScroll);
				scrollY = getFuriganaScrollY();

			}

			catch (ViewNotFoundException e) {
				return;
			}


			// left + right > width means the token's centre is past the middle, so the list is
			// right-aligned; width 800, list 600, padding 16 and a token at 500..600 give 1100 >
			// 800 and x = 800 - 600 - 16 = 184.
			if (bounds.right + bounds.left > width)
				translist.setTranslationX(width - translationWidth - padding);

			else
				translist.setTranslationX(padding);

			float centerY = (bounds.top + bounds.bottom) / 2f - scrollY;

			// Below the token: scrollY 0, padding 16, a token at 100..140, height 900 and a 100 px
			// button bar give y = 172 and max height = 900 - 140 - 32 - 100 = 628. Without the bar
			// the max height is left as it was.
			if (centerY < height * 2f / 3f) {
				translist.setY(bounds.bottom - scrollY + (2 * padding));
				float maxY = scrollY + height;
				try {
					translist.setMaxHeight(
						(int) (maxY - bounds.bottom - (2 * padding)
							- findView(AppResources.Ids.analyser_bottom_button_container).getHeight()));
				}
				catch (ViewNotFoundException e) {
				}
			}

			else {

				// Above the token: the list is measured at its exact width with at most bounds.top
				// height, and its height is capped by the visible room above less two paddings.
				// scrollY 0, padding 16, token top 700 and a measured 300 px list give min(668,
				// 300) = 300 and y = 700 - 300 - 16 = 384.
				translist.setMaxHeight((int) bounds.top);
				translist.measure(
					View.MeasureSpec.makeMeasureSpec(translationWidth, View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec((int) bounds.top, View.MeasureSpec.AT_MOST));
				int transHeight = Math.min((int) (bounds.top - scrollY) - 2 * padding, translist.getMeasuredHeight());
				translist.setY(bounds.top - transHeight - scrollY - padding);

			}

		}

		/**
		 * The flag is written before the view check, so the saved state follows even without a
		 * view. Entering result mode hides the soft keyboard; leaving it hides any open
		 * translation list through showTranslations(null, null).
		 */
		final void setAnalysed(final boolean analysed) {

			flags[0] = analysed;

			View layout;

			try {
				layout = requireView();
			}

			catch (ViewNotFoundException e) {
				return;
			}

			int editorVisibility = analysed ? View.GONE : View.VISIBLE;
			int resultVisibility = analysed ? View.VISIBLE : View.GONE;

			if (analysed) {

				try {
					EditText editText = getEditText();
					Context ctx = editText.getContext();
					InputMethodManager imm = (InputMethodManager) ctx.getSystemService(
						Context.INPUT_METHOD_SERVICE);
					if (imm != null) imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
				}
				catch (ViewNotFoundException e) {
				}

			}

			else {
				showTranslations(null, null);
			}

			ViewUtils.setVisibility(layout, AppResources.Ids.analyser_furigana_scroll, resultVisibility);
			ViewUtils.setVisibility(layout, AppResources.Ids.analyser_clear_button, resultVisibility);
			ViewUtils.setVisibility(layout, AppResources.Ids.analyser_bottom_button_container, resultVisibility);
			ViewUtils.setVisibility(layout, AppResources.Ids.analyser_edit_text, editorVisibility);
			ViewUtils.setVisibility(layout, AppResources.Ids.analyser_analyse_button, editorVisibility);

		}

		/**
		 * Marks the buttons as selected instead of disabling them; the click handlers of these
		 * three buttons check isSelected and return early.
		 */
		final void setButtonsBlocked(final boolean blocked) {

			View view;

			try {
				view = requireView();
			}

			catch (ViewNotFoundException e) {
				return;
			}

			ViewUtils.setSelected(view, AppResources.Ids.analyser_clear_button, blocked);
			ViewUtils.setSelected(view, AppResources.Ids.analyser_analyse_button, blocked);
			ViewUtils.setSelected(view, AppResources.Ids.analyser_paste_button, blocked);

		}

	}

	@Override
	protected final int getPageType() {
		return BaseFragment.ModeId.ANALYSER;
	}

	/**
	 * Supplies the single hint shown for this page, under the key "analyser_hint".
	 */
	@Override
	protected final List<HintItem> getMessages(final BrivorioActivity activity) {
		List<HintItem> list = new LinkedList<HintItem>();
		list.add(new HintItem(activity, "analyser_hint", AppResources.Strings.hint_analyser));
		return list;
	}

	/**
	 * Runs one analysis; doInBackground runs on a worker thread and the other callbacks run on the
	 * UI thread.
	 */
	static final class AnalyseTask extends AsyncTask<String, Integer, ArrayList<Token>> {

		private final AnalyserHelper helper;
		private final Analyser analyser;

		public AnalyseTask(final AnalyserHelper helper, final BaseFragment fragment) {
			this.helper = helper;
			// The analyser is created when the task is built and is only used later inside
			// doInBackground.
			this.analyser = fragment.getLookupSource().createAltAnalyser(fragment);
		}

		@Override
		protected final void onPreExecute() {
			super.onPreExecute();
			// Keeps a second analysis from being started through the blocked buttons until
			// onPostExecute or onCancelled clears the mark.
			helper.setButtonsBlocked(true);
		}

		@Override
		protected final ArrayList<Token> doInBackground(final String... params) {

			// No argument means there is nothing to analyse, and a null result sends onPostExecute
			// back to editor mode.
			if (params.length <= 0) return null;

			String text = params[0];
			// The regex drops the first whitespace character of each run and keeps the rest, so "a
			// b" becomes "ab" and "a  b" with two spaces becomes "a b". The same rewrite is
			// applied to prefixes below so that offsets match the analysed text.
			List<? extends MorphemeNode> morphemes = this.analyser.analyse(text.replaceAll("\\s(\\s*)", "$1"));
			ArrayList<Token> tokens = toTokens(morphemes);

			// pos counts characters covered by the tokens walked so far, in the shortened text. A
			// newline whose offset there (the shortened length of the text before it) is at or before
			// pos inserts a "\n" token before the next token.
			int pos = 0;
			// Example: text "ab\ncd\nef" with tokens "ab","cd","ef". After "ab", pos = 2 reaches the
			// first newline (offset 2), and after "cd", pos = 4 reaches the second (5 in the text, 4
			// in "abcdef").
			int nextNewline = text.indexOf('\n');
			int newlineOffset = nextNewline < 0 ? -1 : text.substring(0, nextNewline).replaceAll("\\s(\\s*)", "$1").length();

			ListIterator<Token> iter = tokens.listIterator();

			while (nextNewline >= 0) {

				if (newlineOffset <= pos) {

					// ListIterator.add inserts before whatever next() would return, so the marker
					// lands before the following token and is never counted into pos.
					iter.add(new Token("\n"));

					// Skips the whole run of consecutive newlines, so a blank line still yields
					// one marker; for "ab\n\ncd" the index moves from 2 to 4, no further newline
					// is found and the loop ends.
					do ++nextNewline;
					while (nextNewline < text.length() && text.charAt(nextNewline) == '\n');

					if (nextNewline < text.length()) {
						nextNewline = text.indexOf('\n', nextNewline);
						if (nextNewline >= 0) {
							newlineOffset = text.substring(0, nextNewline).replaceAll("\\s(\\s*)", "$1").length();
							continue;
						}
					}

					break;

				}

				// The tokens ran out before the next newline offset was reached, so one trailing
				// marker is appended and any later newlines are ignored.
				if (!iter.hasNext()) {
					iter.add(new Token("\n"));
					break;
				}

				pos += iter.next().surface.length();

			}

			// A cancelled task returns null, which onCancelled treats like an empty result.
			if (isCancelled()) return null;
			return tokens;

		}

		@Override
		protected final void onPostExecute(final ArrayList<Token> tokens) {

			try {

				helper.setButtonsBlocked(false);

				// A null or empty result switches back to editor mode instead of showing an empty
				// view.
				if (tokens != null && !tokens.isEmpty()) {

					FuriganaViewLegacy furiganaView = (FuriganaViewLegacy) helper.findView(
						AppResources.Ids.analysed_text_view);

					View furiganaScroll = helper.findView(AppResources.Ids.analyser_furigana_scroll);
					// The minimum height is the scroll view's height less twice its bottom
					// padding, so a short result still fills the visible area; 1000 px with 24 px
					// padding gives 952.
					int minHeight = furiganaScroll.getHeight() - 2 * furiganaScroll.getPaddingBottom();
					furiganaView.setMinHeight(minHeight);
					furiganaView.setWordList(tokens);
					helper.setAnalysed(true);

				}

				else {
					helper.setAnalysed(false);
				}

			}

			catch (ViewNotFoundException e) {
			}

		}

		/**
		 * Handles the result like onPostExecute; tokens is null when doInBackground saw the
		 * cancellation before returning, which leaves the fragment in editor mode.
		 */
		@Override
		protected final void onCancelled(final ArrayList<Token> tokens) {

			super.onCancelled(tokens);

			try {

				helper.setButtonsBlocked(false);

				if (tokens != null && !tokens.isEmpty()) {

					FuriganaViewLegacy furiganaView = (FuriganaViewLegacy) helper.findView(
						AppResources.Ids.analysed_text_view);

					View furiganaScroll = helper.findView(AppResources.Ids.analyser_furigana_scroll);
					int minHeight = furiganaScroll.getHeight() - 2 * furiganaScroll.getPaddingBottom();
					furiganaView.setMinHeight(minHeight);
					furiganaView.setWordList(tokens);
					helper.setAnalysed(true);

				}

				else {
					helper.setAnalysed(false);
				}

			}

			catch (ViewNotFoundException e) {
			}

		}

	}

	/**
	 * Called by the furigana view, which gets this fragment as its popup listener in onCreateView;
	 * a null token yields a null list and so hides the popup.
	 */
	@Override
	public final void showPopup(final RectF bounds, final Token token) {
		createHelper(getView()).showTranslations(bounds, lookupTranslations(token));
	}

	@Override
	public final void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The flags are also restored in onCreateView; both calls read the same bundle.
		restoreState(savedInstanceState);
		new StringBuilder("onCreate, activity = ").append((Brivorio_main) getActivity());
	}

	/**
	 * A null bundle keeps the current values, and a missing "text set" key reads as false.
	 */
	private void restoreState(final Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			analysedFlags[0] = savedInstanceState.getBoolean("analysed");
			textSet = savedInstanceState.getBoolean("text set", false);
		}
	}

	@Override
	public final View onCreateView(
		final LayoutInflater inflater,
		final ViewGroup container,
		final Bundle savedInstanceState) {

		restoreState(savedInstanceState);
		// Lets the user's rotation setting decide the orientation while this page is shown.
		getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
		View view = inflater.inflate(AppResources.Layouts.analyser_layout, container, false);

		// The arrows are wired only when the furigana view exists, since both listeners step its
		// selectedIndex by -1 or +1.
		try {
			final FuriganaViewLegacy analysedTextView = (FuriganaViewLegacy)
				ViewUtils.findViewOrThrow(view, AppResources.Ids.analysed_text_view);
			analysedTextView.setPopupListener(this);

			ViewUtils.setOnClick(view, AppResources.Ids.analyser_left_arrow, new View.OnClickListener() {

				@Override
				public void onClick(final View v) {
					analysedTextView.moveSelection(analysedTextView.selectedIndex, -1);
				}

			});

			ViewUtils.setOnClick(view, AppResources.Ids.analyser_right_arrow, new View.OnClickListener() {

				@Override
				public void onClick(final View v) {
					analysedTextView.moveSelection(analysedTextView.selectedIndex, 1);
				}

			});

		}
		catch (ViewNotFoundException e) {
			// no arrows are ok, as are no textViews
		}

		try {

			final EditText editText = (EditText) ViewUtils.findViewOrThrow(
				view, AppResources.Ids.analyser_edit_text);

			editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

				@Override
				public boolean onEditorAction(final TextView textView, final int actionId, final KeyEvent keyEvent) {

					// Only the Done action starts an analysis and is consumed by returning true;
					// any other action returns false and gets the default handling.
					if (actionId == EditorInfo.IME_ACTION_DONE) {
						try {
							final String text = createHelper(getView()).getEditText().getText().toString();
							try {
								new AnalyseTask(createHelper(getView()), getDataFragment()).execute(text);
							}
							catch (AbortException e) {
							}
							catch (DataFragmentProvider.DataFragmentException e) {
							}
						}
						catch (ViewNotFoundException e) {
							// shouldn't happen
						}
						return true;
					}

					else {
						return false;
					}

				}

			});

		}
		catch (ViewNotFoundException e) {
			// shouldn't happen
		}

		ViewUtils.setOnClick(view, AppResources.Ids.analyser_clear_button, new View.OnClickListener() {

			@Override
			public final void onClick(final View view) {

				// A selected button means an analysis is running; see setButtonsBlocked.
				if (view.isSelected()) return;

				AnalyserHelper helper = createHelper(getView());
				helper.setAnalysed(false);

				try {
					helper.getEditText().setText("");
				}
				catch (ViewNotFoundException e) {
				}

			}

		});

		ViewUtils.setOnClick(view, AppResources.Ids.analyser_analyse_button, new View.OnClickListener() {

			@Override
			public final void onClick(final View view) {
				if (view.isSelected()) return;
				try {
					final String text = createHelper(getView()).getEditText().getText().toString();
					try {
						new AnalyseTask(createHelper(getView()), getDataFragment()).execute(text);
					}
					catch (AbortException e) {
					}
					catch (DataFragmentProvider.DataFragmentException e) {
						// shouldn't happen
					}
				}
				catch (ViewNotFoundException e) {
				}
			}

		});

		// Returns to editor mode with the text left in place and focuses the editor.
		ViewUtils.setOnClick(view, AppResources.Ids.analyser_edit_button, new View.OnClickListener() {

			@Override
			public final void onClick(final View view) {

				try {

					AnalyserHelper helper = createHelper(getView());
					helper.setAnalysed(false);
					helper.getEditText().requestFocus();

				}

				catch (ViewNotFoundException e) {
					// shouldn't happen
				}

			}

		});

		ViewUtils.setOnClick(view, AppResources.Ids.analyser_paste_button, new View.OnClickListener() {

			@Override
			public final void onClick(final View view) {

				if (view.isSelected()) return;

				try {

					// The text stays empty when there is no activity, clipboard service or clip;
					// only the first clip item is used, coerced to text.
					String text = "";
					Activity activity = getActivity();

					if (activity != null) {

						ClipboardManager clipboard = (ClipboardManager)
							activity.getSystemService(Context.CLIPBOARD_SERVICE);

						if (clipboard != null) {
							ClipData data = clipboard.getPrimaryClip();
							if (data != null) text = data.getItemAt(0).coerceToText(activity).toString();
						}

					}

					// The pasted text replaces the editor content and is analysed at once, without
					// the analyse button being pressed.
					AnalyserHelper helper = createHelper(getView());
					helper.getEditText().setText(text);

					try {
						new AnalyseTask(createHelper(getView()), getDataFragment()).execute(text);
					}
					catch (AbortException e) {
					}
					catch (DataFragmentProvider.DataFragmentException e) {
						// shouldn't happen
					}

				}

				catch (ViewNotFoundException e) {
					// shouldn't happen
				}

			}

		});

		ViewUtils.setOnClick(view, AppResources.Ids.text_to_speech_analyser_button, new View.OnClickListener() {

			@Override
			public final void onClick(final View view) {
				Activity activity = getActivity();
				if (activity != null) try {
					// Speaks the editor's text, not the analysed view.
					SpeechPlayer.speak(
						(BrivorioActivity) activity,
						createHelper(getView()).getEditText().getText().toString());
				}
				catch (ViewNotFoundException e) {
					// shouldn't happen
				}
			}

		});

		try {

			EditText editText = (EditText) ViewUtils.findViewOrThrow(view, AppResources.Ids.analyser_edit_text);

			// The "text" argument is loaded only once per fragment, and textSet is saved in the
			// state bundle so that recreation doesn't repeat it.
			if (!textSet) {

				Bundle bundle = getArguments();
				String initialText = bundle == null ? null : bundle.getString("text");

				if (initialText != null && !initialText.isEmpty()) {

					editText.setText(initialText);

					// Posted so that it runs after onCreateView has returned, when getView() gives
					// this view; called directly here, getView() would still be null.
					editText.post(new Runnable() {

						@Override
						public void run() {

							try {
								new AnalyseTask(createHelper(getView()), getDataFragment()).execute(initialText);
							}
							catch (AbortException e) {
							}
							catch (DataFragmentProvider.DataFragmentException e) {
								// shouldn't happen
							}

						}

					});

					textSet = true;

				}

			}

		}

		catch (ViewNotFoundException e) {
			e.printStackTrace();
		}

		// Restores editor or result mode from the saved flag; the local view is passed because
		// getView() isn't set yet.
		createHelper(view).setAnalysed(analysedFlags[0]);

		return view;

	}

	/**
	 * Detaches the popup listener so the furigana view stops calling into this fragment once its
	 * view is gone.
	 */
	@Override
	public final void onDestroyView() {
		try {
			FuriganaViewLegacy analysedTextView = (FuriganaViewLegacy)
				ViewUtils.findViewOrThrow(getView(), AppResources.Ids.analysed_text_view);
			analysedTextView.setPopupListener(null);
		}
		catch (ViewNotFoundException e) {
			// no textView is ok
		}
		super.onDestroyView();
	}

	@Override
	public final void onResume() {
		super.onResume();
		BrivorioActivity activity = (BrivorioActivity) getActivity();
		if (activity != null) SpeechPlayer.speak(activity);
	}

	@Override
	public final void onSaveInstanceState(final Bundle bundle) {
		super.onSaveInstanceState(bundle);
		// These keys match the ones restoreState reads.
		bundle.putBoolean("analysed", analysedFlags[0]);
		bundle.putBoolean("text set", textSet);
	}

}
