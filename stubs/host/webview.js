// Stand-in for the WebView's renderer and JavaScript engine: loads one page into jsdom for
// WebViewHost (a Robolectric shadow of android.webkit.WebView).
//   node webview.js <page url> <assets folder> <interfaces JSON {name: [method, ...]}>
// file:///android_asset/ is served from the assets folder. Each interface becomes window.<name>,
// whose method calls are written to stdout as JSON lines {call, method, args}. Each stdin line is
// a JSON string: a javascript: URL's script, percent-decoded as a browser does and run in the page
// once it has loaded.
'use strict';
const fs = require('fs');
const path = require('path');
const readline = require('readline');
const {JSDOM, ResourceLoader, VirtualConsole} = require('jsdom');

const [pageUrl, assets, interfacesJson] = process.argv.slice(2);
const ASSET = 'file:///android_asset/';
const assetFile = (url) => path.join(assets, decodeURIComponent(new URL(url).pathname.slice('/android_asset/'.length)));

class AssetLoader extends ResourceLoader {
  fetch(url, options) {
    return url.startsWith(ASSET) ? Promise.resolve(fs.readFileSync(assetFile(url))) : super.fetch(url, options);
  }
}

const write = (message) => process.stdout.write(JSON.stringify(message) + '\n');
const virtualConsole = new VirtualConsole();
virtualConsole.on('error', (...a) => console.error('[page]', ...a));
virtualConsole.on('warn', (...a) => console.error('[page]', ...a));
virtualConsole.on('jsdomError', (e) => console.error('[page]', e.stack || e.message));

const interfaces = JSON.parse(interfacesJson);
const dom = new JSDOM(fs.readFileSync(assetFile(pageUrl)), {
  url: pageUrl,
  runScripts: 'dangerously',
  resources: new AssetLoader(),
  pretendToBeVisual: true,
  virtualConsole,
  beforeParse(window) {
    // What a browser's layout gives and jsdom has not: text and box measures, roughly.
    const text = (node) => (node.textContent || '').length;
    window.SVGElement.prototype.getComputedTextLength = function () { return text(this) * 8; };
    window.SVGElement.prototype.getBBox = function () { return {x: 0, y: 0, width: text(this) * 8, height: 16}; };
    window.HTMLCanvasElement.prototype.getContext = () => ({measureText: (s) => ({width: s.length * 8}), font: ''});
    for (const [name, methods] of Object.entries(interfaces)) {
      const object = {};
      for (const method of methods) {
        object[method] = (...args) => write({call: name, method, args});
      }
      window[name] = object;
    }
  },
});

let loaded = false;
const pending = [];
const run = (script) => {
  try {
    dom.window.eval(script);
  } catch (e) {
    console.error('[page]', e.stack || e);
  }
};
dom.window.addEventListener('load', () => {
  loaded = true;
  pending.splice(0).forEach(run);
});
readline.createInterface({input: process.stdin}).on('line', (line) => {
  const script = JSON.parse(line).replace(/(%[0-9a-fA-F]{2})+/g, (m) => {
    try {
      return decodeURIComponent(m);
    } catch (e) {
      return m;
    }
  });
  loaded ? run(script) : pending.push(script);
});
process.stdin.on('end', () => process.exit(0));
// A bound on a stray run.
setTimeout(() => process.exit(0), 10 * 60 * 1000).unref();
