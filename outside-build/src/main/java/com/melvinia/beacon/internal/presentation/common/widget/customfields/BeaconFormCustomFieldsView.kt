/*
 * Builds a vertical stack of custom-field views from a loaded form state and gathers their values.
 * render forwards only FormViewState.Loaded. renderCustomFields creates one child view per visible
 * field on the first enabled render, records hidden fields that have prefilled values, marks
 * missing required fields and fades in. When custom fields are disabled or absent, it removes
 * everything and fades out. values merges the visible views' pairs with the recorded hidden ones,
 * and areCustomFieldsValid checks that result.
 */
package com.melvinia.beacon.internal.presentation.common.widget.customfields

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.core.view.ViewCompat
import com.melvinia.beacon.di.koin.component.BeaconKoinComponent
import com.melvinia.beacon.internal.core.model.CustomFieldValue
import com.melvinia.beacon.internal.domain.model.CustomField
import com.melvinia.beacon.internal.domain.model.CustomFieldType
import com.melvinia.beacon.internal.presentation.extensions.view.fadeIn
import com.melvinia.beacon.internal.presentation.extensions.view.fadeOut
import com.melvinia.beacon.internal.presentation.ui.message.FormViewState

internal class BeaconFormCustomFieldsView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr),
    BeaconKoinComponent {

    /**
     * Keyed by CustomField.id. It is filled only by addCustomFieldView and cleared together with
     * the child views, so showError lookups find the live view.
     */
    private val childViews: MutableMap<Int, BeaconCustomFieldView> = mutableMapOf()
    /**
     * Hidden fields never get a view; their prefilled values are kept here so values() and
     * validation still include them.
     */
    private var hiddenPrefilledCustomFields: MutableMap<CustomField, CustomFieldValue> = mutableMapOf()

    private fun addCustomFieldView(
        customField: CustomField,
        customFieldPrefillValue: String?,
        dataValueChangedListener: (CustomField, CustomFieldValue) -> Unit
    ) {
        // Only date and dropdown get dedicated views. Every other type, including number and
        // multiline, goes to BeaconCustomFieldSingleView, which picks its own input type in bind.
        val customFieldView: BeaconCustomFieldView = when (customField.type) {
            CustomFieldType.date -> BeaconCustomFieldDateView(context, dataValueChangedListener = dataValueChangedListener)
            CustomFieldType.dropdown -> BeaconCustomFieldDropdownView(context, dataValueChangedListener = dataValueChangedListener)
            else -> BeaconCustomFieldSingleView(context, dataValueChangedListener = dataValueChangedListener)
        }

        // The cast requires each of the three view classes to be a FrameLayout; otherwise it
        // throws ClassCastException.
        val fieldLayout = customFieldView as FrameLayout
        fieldLayout.id = ViewCompat.generateViewId()
        this.addView(fieldLayout)
        // bind runs before any prefill, because the child sets up its field and listener in bind
        // and its later calls depend on that.
        customFieldView.bind(customField)
        addPrefilled(
            fieldView = customFieldView,
            customFieldId = customField.id,
            prefilledValue = customFieldPrefillValue
        )

        childViews[customField.id] = customFieldView
    }

    private fun addPrefilled(fieldView: BeaconCustomFieldView, customFieldId: Int, prefilledValue: String?) {
        // Null, empty or whitespace-only prefills are skipped, so a value like "  " leaves the
        // field at its empty default.
        if (prefilledValue?.isNotBlank() == true) {
            fieldView.bindValue(
                CustomFieldValue(
                    customFieldId = customFieldId,
                    value = prefilledValue
                )
            )
        }
    }

    private fun cacheHiddenCustomViewsWithTheirPrefilledValue(
        hiddenCustomFields: List<CustomField>,
        prefilledValues: Map<Int, String>
    ) {
        hiddenCustomFields.forEach { customField ->
            val prefilledValue = prefilledValues[customField.id]

            // Unlike addPrefilled, any non-null value is kept here, even a blank one.
            if (prefilledValue != null) {
                hiddenPrefilledCustomFields[customField] = CustomFieldValue(
                    customFieldId = customField.id,
                    value = prefilledValue
                )
            }
        }
    }

    private fun initViews(
        customFields: List<CustomField>,
        dataValueChangedListener: (CustomField, CustomFieldValue) -> Unit,
        prefilledValues: Map<Int, String?>
    ) {
        customFields.forEach { customField ->
            if (!customField.hidden) {
                addCustomFieldView(customField, prefilledValues[customField.id], dataValueChangedListener)
            }
        }
    }

    private fun renderCustomFields(
        isCustomFieldsEnabled: Boolean,
        customFields: List<CustomField>,
        missingRequiredFields: List<CustomField>,
        preFilledValues: Map<Int, String>,
        dataValueChangedListener: (CustomField, CustomFieldValue) -> Unit
    ) {
        if (isCustomFieldsEnabled && customFields.isNotEmpty()) {

            // Views are built only once. Later renders with changed fields or prefills reuse them
            // until the disabled branch empties childViews.
            if (childViews.isEmpty()) {
                initViews(customFields, dataValueChangedListener, preFilledValues)
            }

            // This runs on every enabled render, overwriting cached hidden values with the current
            // prefills.
            cacheHiddenCustomViewsWithTheirPrefilledValue(customFields.filter { it.hidden }, preFilledValues)
            renderMissingRequiredFields(missingRequiredFields)

            fadeIn()
        } else {
            // All three are cleared together so childViews stays in step with the children and the
            // next enabled render rebuilds from scratch.
            removeAllViews()
            childViews.clear()
            hiddenPrefilledCustomFields.clear()

            fadeOut()
        }
    }

    private fun renderMissingRequiredFields(missingRequiredFields: List<CustomField>) {
        if (missingRequiredFields.isNotEmpty()) {
            missingRequiredFields.forEach { missingField ->
                childViews[missingField.id]?.showError()
            }
        }
    }

    /**
     * A required field with value "" makes this false, while "  " passes, because the check is
     * isEmpty rather than isBlank. Optional fields are never checked, and hidden cached values
     * count too.
     */
    fun areCustomFieldsValid(): Boolean =
        this.values()
            .filter { (customField, _) -> customField.required }
            .none { (_, customFieldValue) -> customFieldValue.value.isEmpty() }


    fun render(
        state: FormViewState,
        dataValueChanged: (CustomField, CustomFieldValue) -> Unit
    ) {
        // Any other state leaves the current views untouched.
        if (state is FormViewState.Loaded) {
            renderCustomFields(
                state.config.customFieldsEnabled,
                state.customFields,
                state.requiredState.missingRequiredFields,
                if (state.prefilledValues.isEmpty()) state.form.customFieldValues else state.prefilledValues,
                dataValueChanged
            )
        }
    }

    /**
     * Visible views are mapped through their field-and-value pairs; on a key clash the hidden
     * entry from plus replaces the view's pair.
     */
    fun values(): Map<CustomField, CustomFieldValue> =
        childViews.values
            .associate { it.getFieldAndValuePair() }
            .plus(hiddenPrefilledCustomFields)
}
