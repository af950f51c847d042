/*
 * Click handler for moving to the next word: each click posts a task to the popup container's
 * message queue, and that task later calls nextWord() on the surface.
 */
package unnamed;

import android.view.View;

import com.brivorio.popups.TranslationPopupContainer;

public final class NextWordClickListener implements View.OnClickListener {
  final SurfaceWithPopup surface;
  final TranslationPopupContainer container;
  
  public NextWordClickListener(SurfaceWithPopup s, TranslationPopupContainer c) {
    this.surface = s;
    this.container = c;
  }
  
  @Override
  public final void onClick(View v) {
    container.post(new Runnable() {
      @Override
      public final void run() {
        surface.nextWord();
      }
    });
  }
}
