/*
 * Shows one custom field as a single text input and keeps its current value. bind stores the
 * field, sets the hint and keyboard from the field's type and attaches a text watcher. Each edit
 * then rebuilds the stored value and reports it to the listener. bindValue writes a prefilled
 * value into the input, and getFieldAndValuePair hands the field and value to the parent form.
 * bind must run before the other overrides, because the field it stores is lateinit.
 */
package com.melvinia.beacon.internal.presentation.common.widget.customfields

import android.content.Context
import android.text.InputFilter
import android.text.InputType
import android.util.AttributeSet
import android.view.Gravity
import android.widget.FrameLayout
import com.melvinia.beacon.di.koin.component.BeaconKoinComponent
import com.melvinia.beacon.internal.core.model.CustomFieldValue
import com.melvinia.beacon.internal.domain.model.CustomField
import com.melvinia.beacon.internal.domain.model.CustomFieldType
import com.melvinia.beacon.internal.domain.model.emptyCustomFieldValue
import com.melvinia.beacon.internal.presentation.common.BeaconColors
import com.melvinia.beacon.internal.presentation.common.StringResolver
import com.melvinia.beacon.internal.presentation.extensions.isNotNullOrEmpty
import com.melvinia.beacon.internal.presentation.extensions.toSpannableStringBuilder
import com.melvinia.beacon.internal.presentation.extensions.view.addTextWatcher
import com.melvinia.beacon.internal.presentation.extensions.view.applyBaseStyle
import com.melvinia.beacon.internal.presentation.extensions.view.updateErrorState
import com.melvinia.beacon.ui.R
import kotlinx.android.synthetic.main.hs_beacon_view_custom_field_single_line.view.customFieldInputLayout
import kotlinx.android.synthetic.main.hs_beacon_view_custom_field_single_line.view.customFieldText
import org.koin.core.inject

internal class BeaconCustomFieldSingleView(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
    private val dataValueChangedListener: (CustomField, CustomFieldValue) -> Unit
) : FrameLayout(context, attrs, defStyleAttr), BeaconCustomFieldView, BeaconKoinComponent {

    private val colors: BeaconColors by inject()
    private val stringResolver: StringResolver by inject()
    /**
     * Assigned only in bind; getFieldAndValuePair or the text watcher reading it before bind
     * throws UninitializedPropertyAccessException.
     */
    private lateinit var customField: CustomField
    /**
     * Starts as emptyCustomFieldValue, so a field that is never edited or prefilled still yields a
     * pair for the form to validate.
     */
    private var customFieldValue: CustomFieldValue = emptyCustomFieldValue

    init {
        inflate(context, R.layout.hs_beacon_view_custom_field_single_line, this)
        // Styled once its children exist; every constructor takes a listener, so this view is
        // only ever created in code and never gets onFinishInflate.
        customFieldInputLayout.applyBaseStyle(colors)
    }

    constructor(context: Context, dataValueChangedListener: (CustomField, CustomFieldValue) -> Unit) : this(
        context,
        null,
        0,
        dataValueChangedListener
    )

    constructor(context: Context, attrs: AttributeSet?, dataValueChangedListener: (CustomField, CustomFieldValue) -> Unit) : this(
        context,
        attrs,
        0,
        dataValueChangedListener
    )

    /**
     * Required fields get their name passed through StringResolver's resolveRequired before it
     * becomes the hint; optional fields show the bare name.
     */
    private fun bindName(customField: CustomField) {
        customFieldInputLayout.hint = if (customField.required) {
            with(stringResolver) { customField.name.resolveRequired() }
        } else {
            customField.name
        }
    }

    private fun resetError() {
        customFieldInputLayout.updateErrorState(false, colors)
    }

    override fun bind(field: CustomField) {
        this.customField = field

        bindName(customField)

        // The field type picks the keyboard: singleline gets plain text and number gets digits.
        // Multiline also takes its line count and a LengthFilter cap from integer resources, and
        // top-start gravity so text starts in the corner. Any other type keeps the layout's
        // defaults.
        when (field.type) {
            CustomFieldType.singleline -> customFieldText.inputType = InputType.TYPE_CLASS_TEXT
            CustomFieldType.number -> customFieldText.inputType = InputType.TYPE_CLASS_NUMBER
            CustomFieldType.multiline -> {
                customFieldText.run {
                    inputType = InputType.TYPE_CLASS_TEXT or
                            InputType.TYPE_TEXT_VARIATION_LONG_MESSAGE or
                            InputType.TYPE_TEXT_FLAG_AUTO_CORRECT or
                            InputType.TYPE_TEXT_FLAG_CAP_SENTENCES or
                            InputType.TYPE_TEXT_FLAG_MULTI_LINE
                    lines = resources.getInteger(R.integer.hs_beacon_message_number_of_lines)
                    filters = arrayOf(InputFilter.LengthFilter(resources.getInteger(R.integer.hs_beacon_message_multi_line_length)))
                    gravity = Gravity.TOP or Gravity.START
                }
            }
            else -> {
            }
        }

        // Each text change replaces the stored value with a new one keyed by this field's id, then
        // passes both to the listener, so the parent always sees the latest text.
        customFieldText.addTextWatcher { text ->

            customFieldValue = CustomFieldValue(
                customFieldId = customField.id,
                value = text.toString()
            )

            // The error is only cleared here, never raised: once typed text is deleted again, the
            // field stays error-free until showError is called.
            if (customFieldText.text.isNotNullOrEmpty()) resetError()

            dataValueChangedListener.invoke(customField, customFieldValue)
        }
    }

    override fun bindValue(customFieldValue: CustomFieldValue) {
        // Stored before setText so getFieldAndValuePair returns the prefill even if the text is
        // never edited.
        this.customFieldValue = customFieldValue

        customFieldText.setText(customFieldValue.value.toSpannableStringBuilder())

        // A prefilled non-empty value removes any error shown earlier; an empty prefill leaves the
        // error state as it was.
        if (customFieldText.text.isNotNullOrEmpty()) resetError()
    }

    override fun getFieldAndValuePair(): Pair<CustomField, CustomFieldValue> = Pair(customField, customFieldValue)

    /**
     * The form calls this for fields listed as missing required fields; resetError above undoes it
     * when text appears.
     */
    override fun showError() {
        customFieldInputLayout.updateErrorState(true, colors)
    }
}
