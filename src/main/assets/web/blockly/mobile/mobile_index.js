/*
 * The app's Blockly page: the arm's blocks, their code, and MobileUtil, which the app calls through
 * javascript: URLs and which answers through window.messageHandlers.jsCallWebView(JSON).
 * Running a project's code only collects what its blocks would do: one info per arm block
 * ({type, block_id, event_type, params}), in the order the code reaches them. The app sends them
 * to the arm. Blockly's own loop, logic and math blocks run as code. The app hands the code back
 * with its line breaks turned into line continuations, so the code holds no comments.
 */
(function () {
  'use strict';

  var generator = javascript.javascriptGenerator;
  var Order = javascript.Order;

  var NUMBER = function (name) { return {type: 'input_value', name: name, check: 'Number'}; };
  var ORIENTATIONS = ['forward', 'backward', 'left', 'right', 'up', 'down'].map(function (o) { return [o, o]; });
  var BUTTONS = [['menu', 'menu'], ['play', 'play']];

  // Statement blocks of the arm: [type, message, args].
  var ARM_BLOCKS = [
    ['move_to', 'move to x %1 y %2 z %3', [NUMBER('X'), NUMBER('Y'), NUMBER('Z')]],
    ['move', 'move %1 by %2 mm', [{type: 'field_dropdown', name: 'ORIENTATION', options: ORIENTATIONS}, NUMBER('VALUE')]],
    ['base_turn', 'turn the base to %1 degrees', [NUMBER('VALUE')]],
    ['wrist_turn', 'turn the wrist to %1 degrees', [NUMBER('VALUE')]],
    ['set_pump', 'pump on %1', [{type: 'field_checkbox', name: 'ON', checked: true}]],
    ['set_gripper', 'gripper closed %1', [{type: 'field_checkbox', name: 'ON', checked: true}]],
    ['wait', 'wait %1 seconds', [NUMBER('SECONDS')]],
    ['set_buzzer', 'buzz at %1 Hz for %2 seconds', [NUMBER('FREQUENCY'), NUMBER('DURATION')]],
    ['set_speed', 'set the speed to %1 times normal', [NUMBER('SPEED')]],
    ['reset', 'reset the arm', []],
    ['event_button_pressed_stop', 'stop the button events', []],
    ['event_tip_sensor_stop', 'stop the tip sensor event', []]
  ];

  // Blocks of other hosts that this page knows, so projects holding them load; they never run.
  var FILTERED_EVENTS = ['event_face_detection', 'event_keypressed', 'event_grove_color',
    'event_grove_gesture', 'event_grove_ultrasonic', 'event_leap_gesture'];
  var FILTERED_VALUES = ['color_hue_range', 'color_hue', 'grove_gesture_type', 'get_grove_gesture',
    'get_grove_ultrasonic', 'get_grove_color', 'grove_color_in_hue_range', 'get_grove_temperature',
    'get_grove_humidity', 'get_grove_pir_motion'];
  var FILTERED_STATEMENTS = ['event_face_detection_stop', 'event_keypressed_stop', 'studio_play_recording',
    'console', 'init_grove_gesture', 'init_grove_ultrasonic', 'init_grove_color', 'control_grove_fan',
    'stop_grove_fan', 'init_grove_temperature', 'init_grove_pir_motion', 'control_grove_electromagnet',
    'wait_until'];
  var FILTERED = FILTERED_EVENTS.concat(FILTERED_VALUES, FILTERED_STATEMENTS);

  var label = function (type) { return type.replace(/_/g, ' '); };
  var statement = function (type, message, args, colour) {
    return {type: type, message0: message, args0: args, inputsInline: true,
      previousStatement: null, nextStatement: null, colour: colour};
  };
  var hat = function (type, message, args, colour) {
    return {type: type, message0: message + ' %' + (args.length + 1) + ' %' + (args.length + 2),
      args0: args.concat([{type: 'input_dummy'}, {type: 'input_statement', name: 'DO'}]), colour: colour};
  };

  Blockly.defineBlocksWithJsonArray(ARM_BLOCKS.map(function (b) { return statement(b[0], b[1], b[2], 20); }).concat([
    hat('event_button_pressed', 'when the %1 button is pressed', [{type: 'field_dropdown', name: 'BUTTON', options: BUTTONS}], 290),
    hat('event_tip_sensor', 'when the tip sensor is touched', [], 290)
  ], FILTERED_EVENTS.map(function (t) { return hat(t, label(t), [], 0); }),
  FILTERED_VALUES.map(function (t) { return {type: t, message0: label(t), output: null, colour: 0}; }),
  FILTERED_STATEMENTS.map(function (t) { return statement(t, label(t), [], 0); })));

  // Code of the arm blocks: MobileUtil.cmd(type, block id, params).
  var value = function (block, name) { return generator.valueToCode(block, name, Order.NONE) || '0'; };
  var cmd = function (params) {
    return function (block) {
      return 'MobileUtil.cmd(' + generator.quote_(block.type) + ', ' + generator.quote_(block.id) + ', {' +
        (params ? params(block) : '') + '});\n';
    };
  };
  var checkbox = function (block) { return 'value: {checkboxON: ' + (block.getFieldValue('ON') === 'TRUE') + '}'; };
  var one = function (block) { return 'value: ' + value(block, 'VALUE'); };
  var forBlock = generator.forBlock;
  forBlock.move_to = cmd(function (b) {
    return 'position: {x: ' + value(b, 'X') + ', y: ' + value(b, 'Y') + ', z: ' + value(b, 'Z') + '}';
  });
  forBlock.move = cmd(function (b) {
    return 'orientation: ' + generator.quote_(b.getFieldValue('ORIENTATION')) + ', ' + one(b);
  });
  forBlock.base_turn = forBlock.wrist_turn = cmd(one);
  forBlock.set_pump = forBlock.set_gripper = cmd(checkbox);
  forBlock.wait = cmd(function (b) { return 'value: ' + value(b, 'SECONDS'); });
  forBlock.set_buzzer = cmd(function (b) {
    return 'frequency: ' + value(b, 'FREQUENCY') + ', duration: ' + value(b, 'DURATION');
  });
  forBlock.set_speed = cmd(function (b) { return 'speed: ' + value(b, 'SPEED'); });
  forBlock.reset = forBlock.event_button_pressed_stop = forBlock.event_tip_sensor_stop = cmd(null);
  var event = function (eventType) {
    return function (block) {
      return 'MobileUtil.event(' + generator.quote_(eventType(block)) + ', function () {\n' +
        generator.statementToCode(block, 'DO') + '});\n';
    };
  };
  forBlock.event_button_pressed = event(function (b) { return b.getFieldValue('BUTTON'); });
  forBlock.event_tip_sensor = event(function () { return 'event_tip_sensor'; });
  FILTERED_VALUES.forEach(function (t) { forBlock[t] = function () { return ['0', Order.ATOMIC]; }; });
  FILTERED_EVENTS.concat(FILTERED_STATEMENTS).forEach(function (t) { forBlock[t] = function () { return ''; }; });

  // No comments in the code, and a bound on loops.
  generator.scrub_ = function (block, code, thisOnly) {
    var next = block.nextConnection && block.nextConnection.targetBlock();
    return code + (thisOnly ? '' : generator.blockToCode(next));
  };
  generator.INFINITE_LOOP_TRAP = 'MobileUtil.trap();\n';

  var toolbox = {kind: 'flyoutToolbox', contents: ARM_BLOCKS.map(function (b) { return b[0]; })
    .concat(['event_button_pressed', 'event_tip_sensor', 'controls_repeat_ext', 'controls_if',
      'logic_compare', 'math_number', 'math_arithmetic'])
    .map(function (t) { return {kind: 'block', type: t}; })};
  var workspace = Blockly.inject('blocklyDiv', {toolbox: toolbox, media: 'blockly/media/', sounds: false, trashcan: true,
    zoom: {controls: true, startScale: 0.8}});

  var post = function (message) { window.messageHandlers.jsCallWebView(JSON.stringify(message)); };
  var xmlText = function () { return Blockly.Xml.domToText(Blockly.Xml.workspaceToDom(workspace)); };
  var guard = function (work) {
    try {
      work();
    } catch (e) {
      post({method: 'error', obj: String(e && e.stack || e)});
    }
  };
  // Numbers go to the app as strings; objects as JSON strings, e.g. position '{"x":"150",...}'.
  var asParam = function (v) {
    return typeof v === 'object' ? JSON.stringify(v, function (k, x) { return typeof x === 'number' ? String(x) : x; }) : String(v);
  };

  var infos = [];
  var eventType = '';
  var loops = 0;

  window.MobileUtil = {
    loadWorkspace: function (xml, type) {
      guard(function () {
        workspace.clear();
        Blockly.Xml.domToWorkspace(Blockly.utils.xml.textToDom(xml), workspace);
        post({method: 'loadWorkspace', xml: xmlText(), type: type});
      });
    },
    clearWorkspace: function () {
      workspace.clear();
    },
    genWebProCodeAndGenCmds: function (type) {
      guard(function () {
        post({method: 'genWebProCode', code: generator.workspaceToCode(workspace).replace(/^\s*\/\/.*$/gm, ''), xml: xmlText(), type: type});
      });
    },
    runCodeGenCmds: function (code, type) {
      guard(function () {
        infos = [];
        eventType = '';
        loops = 10000;
        new Function(code)();
        var filtered = workspace.getAllBlocks(true).filter(function (b) { return FILTERED.indexOf(b.type) >= 0; })
          .map(function (b) { return {type: b.type, block_id: b.id}; });
        post({method: 'runCodeGenCmds', blockly_infos: infos, filteredBlocklyInfos: filtered, type: type});
      });
    },
    cmd: function (type, blockId, params) {
      var out = {};
      Object.keys(params).forEach(function (k) { out[k] = asParam(params[k]); });
      infos.push({type: type, block_id: blockId, event_type: eventType, params: out});
    },
    event: function (type, body) {
      var outer = eventType;
      eventType = type;
      try {
        body();
      } finally {
        eventType = outer;
      }
    },
    trap: function () {
      if (--loops < 0) {
        throw new Error('The project loops too long.');
      }
    }
  };

  // Each batch of workspace changes reports the workspace once.
  var changing = false;
  workspace.addChangeListener(function (e) {
    if (e.isUiEvent || changing) {
      return;
    }
    changing = true;
    setTimeout(function () {
      changing = false;
      post({method: 'onChanged', xml: xmlText()});
    }, 0);
  });
})();
