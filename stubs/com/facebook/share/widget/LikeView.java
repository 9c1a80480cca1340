// Stand-in for the Facebook SDK's LikeView: a "Like" button for one object; a click starts
// com.facebook.FacebookActivity for result (request code 64209, extras "object_id",
// "object_type") from the activity that holds the view.
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import com.facebook.FacebookActivity;
import com.facebook.internal.CallbackManagerImpl;

public class LikeView extends FrameLayout {

	/**
	 * Only LEFT here; the Facebook SDK's enum also has CENTER and RIGHT.
	 */
	public enum HorizontalAlignment { LEFT }

	public enum Style { STANDARD }

	public enum AuxiliaryViewPosition { INLINE }

	public enum ObjectType { PAGE }

	private final Button button;
	private String objectId;
	private ObjectType objectType;
	private Style style;
	private AuxiliaryViewPosition auxiliaryViewPosition;

	public LikeView(Context context) {
		this(context, null);
	}

	public LikeView(Context context, AttributeSet attrs) {
		super(context, attrs);
		button = new Button(context);
		button.setText("Like");
		button.setClickable(false);
		button.setFocusable(false);
		addView(button, new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				like();
			}
		});
	}

	/**
	 * The argument is ignored and the button is always left-aligned, unlike the SDK, which honors
	 * each alignment.
	 */
	public void setHorizontalAlignment(HorizontalAlignment horizontalAlignment) {
		((FrameLayout.LayoutParams) button.getLayoutParams()).gravity = Gravity.LEFT;
		button.requestLayout();
	}

	/**
	 * Only stored for the like() extras; the button's look never changes.
	 */
	public void setLikeViewStyle(Style likeViewStyle) {
		style = likeViewStyle;
	}

	public void setAuxiliaryViewPosition(AuxiliaryViewPosition auxiliaryViewPosition) {
		this.auxiliaryViewPosition = auxiliaryViewPosition;
	}

	public void setObjectIdAndType(String objectId, ObjectType objectType) {
		this.objectId = objectId;
		this.objectType = objectType;
	}

	private void like() {
		Context context = getContext();
		while (!(context instanceof Activity) && context instanceof ContextWrapper) {
			context = ((ContextWrapper) context).getBaseContext();
		}
		Bundle params = new Bundle();
		params.putString("object_id", objectId);
		params.putString("object_type", objectType != null ? objectType.name() : null);
		params.putString("style", style != null ? style.name() : null);
		params.putString("auxiliary_view_position", auxiliaryViewPosition != null ? auxiliaryViewPosition.name() : null);
		FacebookActivity.startForResult((Activity) context, "like", params,
				CallbackManagerImpl.RequestCodeOffset.Like.toRequestCode());
	}
}
