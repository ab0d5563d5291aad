package com.galtevex.weyiandroid.widgets;

/**
 * TutorialView calls onTouchFinish on touch, before it dismisses itself.
 */
public interface TutorialViewCallBack {
    //User touches the screen to finish preview
    void onTouchFinish(TutorialView view);
    //User requests the next guide
    void onTouchNext(TutorialView view);
    //User requests the previous guide
    void onTouchPrevious (TutorialView view);

}
