/*
 * Holds a validator whose empty check lets every bill pass.
 */
package kd.scm.ent.opplugin.validator;

import kd.bos.entity.validate.AbstractValidator;

public class EntProdRequestProtocolValidator extends AbstractValidator {

	@Override
	public void validate() {
	}

}
